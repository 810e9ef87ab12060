/*
 * Checks ShareVM's hand-over rules with a plain ViewModelStore. get and obtain return a shared
 * item and leave it in place, while poll removes it and leaves its value to the caller. Deleting
 * an item, or clearing the store, recycles what remains, which shows as a null value.
 */
package com.valvatec.page.base

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.lib.share.data.ShareData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareVMTest {
    @Test
    fun handsDataOverByIdAndRecyclesWhatIsDeletedOrLeftBehind() {
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ShareVM::class.java]
        val photo = ShareData("photo", "beach.jpg")
        val video = ShareData("video", "clip.mp4")
        val left = ShareData("left", "notes.txt")
        listOf(photo, video, left).forEach(vm::share)

        assertTrue(vm.has("photo"))
        assertSame(photo, vm.get<ShareData>("photo"))
        assertSame(photo, vm.obtain("photo"))
        // poll returns the item and drops it, unlike get and obtain.
        assertSame(video, vm.poll<ShareData>("video"))
        assertFalse(vm.has("video"))
        assertEquals("a polled item is the taker's, not recycled", "clip.mp4", video.value)

        vm.delete(photo)
        assertFalse(vm.has("photo"))
        assertNull(photo.value)
        // Clearing the store clears the view model, which recycles "left", the item never taken.
        store.clear()
        assertNull(left.value)
    }
}
