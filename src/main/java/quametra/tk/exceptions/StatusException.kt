/*
 * Declares an exception type that carries no message or cause.
 */
package quametra.tk.exceptions

class StatusException : Exception()
