/*
 * Declares an empty public class with only the implicit no-argument constructor.
 */
package com.pelriro.deepsdk.io.socket;

public class SocketManager {
}
