/*
 * Carries a string code for promise rejection; a null message falls back to the code.
 */
package expo.modules.backgroundbrowser

class BrowserError(val code: String, message: String?) : Exception(message ?: code)
