/*
 * The two country values; MainActivity.country picks which one applies and, from it, the app's own
 * subscription SKU.
 */
package solutions.trilobite.geologymapslibrary

enum class Country { australia, canada }
