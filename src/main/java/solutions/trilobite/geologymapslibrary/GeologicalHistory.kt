/*
 * An empty class whose only member is an empty nested TimeSpan type.
 */
package solutions.trilobite.geologymapslibrary

class GeologicalHistory {
    class TimeSpan
}
