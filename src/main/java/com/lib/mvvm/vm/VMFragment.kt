/*
 * Gives a fragment a view model whose class is read from the fragment's generic argument at run
 * time, so a subclass only declares VMFragment<SomeVm>. The model is made lazily by VMFactory
 * through ViewModelProvider, so it needs an attached context on first use.
 */
package com.lib.mvvm.vm

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/** A fragment whose view model, of the type given as its generic argument, comes from [VMFactory]. */
abstract class VMFragment<T : AndroidViewModel> : Fragment() {

    private val viewModel: T by lazy { ViewModelProvider(this, VMFactory(requireContext()))[vmClass()] }

    fun vm(): T = viewModel

    /** Follows the superclass chain, resolving type variables, to VMFragment's argument. */
    @Suppress("UNCHECKED_CAST")
    private fun vmClass(): Class<T> {
        val resolved = HashMap<TypeVariable<*>, Type>()
        var cls: Class<*> = javaClass
        while (true) {
            // With A<V> : VMFragment<V> and B : A<MyVm>, B's step maps V to MyVm, then A's step
            // maps VMFragment's T through V to MyVm.
            val raw = cls.superclass
            (cls.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.forEachIndexed { i, arg ->
                resolved[raw.typeParameters[i]] = resolved[arg] ?: arg
            }
            if (raw == VMFragment::class.java) {
                return when (val arg = resolved[raw.typeParameters[0]]) {
                    is Class<*> -> arg
                    is ParameterizedType -> arg.rawType as Class<*>
                    is TypeVariable<*> -> arg.bounds[0] as Class<*>
                    else -> AndroidViewModel::class.java
                } as Class<T>
            }
            cls = raw
        }
    }
}
