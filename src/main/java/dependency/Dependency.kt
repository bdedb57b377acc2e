/*
 * An interface for anything that supplies a non-null instance each time get is called.
 */
package dependency

interface InstanceProvider {
    fun get(): Any
}
