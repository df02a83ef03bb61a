/*
 * Declares an empty public class in the model package, with no fields or methods.
 */
package com.melratix.recipe.model;

public class NoticeModel_$$ExternalSynthetic0 {}
