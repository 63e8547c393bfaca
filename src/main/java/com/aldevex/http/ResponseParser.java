/*
 * Turns a raw response stream into a typed result, failing with IOException or AldeVexException.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<Output> {

	Output parse(InputStream src) throws IOException, AldeVexException;

}
