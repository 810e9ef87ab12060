package z1

import common.DecoderSettings

/** Decoder choice presenters, all on the one kept setting, DecoderSettings. */
object DecoderPresenters {
    fun create(): DecoderContract.Presenter = object : DecoderContract.Presenter {
        override fun getDecoderType() = DecoderSettings.instance.decoderType

        override fun setDecoderType(type: Int) {
            DecoderSettings.instance.decoderType = type
        }
    }
}
