/*
 * The contract between the decoder choice view and its presenter.
 */
package z1

interface DecoderContract {
    interface Presenter {
        /** 2 hardware, 1 software. */
        fun getDecoderType(): Int
        fun setDecoderType(type: Int)
    }
}
