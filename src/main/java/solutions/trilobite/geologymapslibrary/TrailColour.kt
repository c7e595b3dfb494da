/*
 * Names two trail colours as enum constants.
 */
package solutions.trilobite.geologymapslibrary

enum class TrailColour { RED, GREEN }
