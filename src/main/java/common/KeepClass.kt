package common

/** Marks a class whose name must survive shrinking (it is named in the manifest or by reflection). */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class KeepClass
