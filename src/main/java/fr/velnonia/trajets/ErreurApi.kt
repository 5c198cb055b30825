/*
 * An exception that keeps an integer code next to its message.
 */
package fr.velnonia.trajets

class ErreurApi(val code: Int, message: String) : Exception(message)
