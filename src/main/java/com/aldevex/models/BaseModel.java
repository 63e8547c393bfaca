package com.aldevex.models;

import java.io.Serializable;

/**
 * Common base of the models that the HTTP services parse responses into.
 */
public class BaseModel implements Serializable {
}
