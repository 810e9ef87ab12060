package app.lib.core.common.service

/** Finds a service by its type: one registered for it, else the type's own singleton object, else null. */
object ServiceLocator {
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T =
        (services[type] ?: type.fields.firstOrNull { it.name == "INSTANCE" }?.get(null)) as T
}
