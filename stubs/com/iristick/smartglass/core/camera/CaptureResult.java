package com.iristick.smartglass.core.camera;

/**
 * Stand-in for the SDK's result of a capture; the camera reads none of it.
 */
public class CaptureResult {
}
