package com.quariro.th01.exception;

/**
 * A failure in reading or using a wafer map.
 */
public class Th01Exception extends Exception {
}
