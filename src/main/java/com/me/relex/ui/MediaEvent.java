/*
 * Declares two boolean-returning methods, each taking two int arguments.
 */
package com.me.relex.ui;

public interface MediaEvent {

    boolean ResetCodec(int id, int width);

    boolean ResetEncodeParam(int kfr, int bitrate);
}
