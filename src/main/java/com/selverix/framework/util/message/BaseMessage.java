package com.selverix.framework.util.message;

/**
 * A message object for exceptions. Its text is its toString().
 */
public class BaseMessage {
}
