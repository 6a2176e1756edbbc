/*
 * Groups the errors raised for missing authentication, invalid state and missing video files.
 */
package tv.vhx.util.download.manager

class Exceptions {
    class AuthenticationException : Exception("Action not allowed. The user needs to be authenticated.")
    class InvalidStateException(message: String) : Exception(message)
    class FileNotFoundException : Exception("The video download file was not found.")
}
