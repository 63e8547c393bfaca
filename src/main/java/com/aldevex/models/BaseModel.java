package com.aldevex.models;

/**
 * Common base of the models that the HTTP services parse responses into.
 */
public class BaseModel {
}
