/*
 * Gives subclasses property delegates over one private SharedPreferences file. Each setting reads
 * and writes its own key.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Binds properties to SharedPreferences keys. The default's type (Boolean, Int, Long or String)
 * chooses how a value is read and written.
 */
open class PreferenceHolder(context: Context, name: String) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getSharedPreferencesDirectly(): SharedPreferences = preferences

    /**
     * default is called on every read. A default of a type not listed, such as Float, is returned
     * as it is and is never read from storage.
     */
    protected fun <T> bind(name: String, default: () -> T): ReadWriteProperty<Any, T?> =
        object : ReadWriteProperty<Any, T?> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Any, property: KProperty<*>): T? =
                when (val value = default()) {
                    is Boolean -> preferences.getBoolean(name, value)
                    is Int -> preferences.getInt(name, value)
                    is Long -> preferences.getLong(name, value)
                    is String -> preferences.getString(name, value)
                    else -> value
                } as T?

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
                val editor = preferences.edit()
                // Assigning null, or a value of a type not listed, removes the key, so the next
                // read gives the default again.
                when (value) {
                    is Boolean -> editor.putBoolean(name, value)
                    is Int -> editor.putInt(name, value)
                    is Long -> editor.putLong(name, value)
                    is String -> editor.putString(name, value)
                    else -> editor.remove(name)
                }
                // apply writes to disk in the background. The new value is visible in memory to
                // the next read at once.
                editor.apply()
            }
        }
}
