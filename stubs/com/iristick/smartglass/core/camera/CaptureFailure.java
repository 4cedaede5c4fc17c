package com.iristick.smartglass.core.camera;

/**
 * Stand-in for the SDK's report of a failed capture; the camera reads none of it.
 */
public class CaptureFailure {
}
