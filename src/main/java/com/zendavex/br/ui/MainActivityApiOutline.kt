/*
 * Each method needs the SDK level named in its @RequiresApi annotation: 23 for the color and
 * key-spec calls, 26 for picture-in-picture. Callers must check Build.VERSION.SDK_INT first,
 * because the annotation only informs lint.
 */
package com.zendavex.br.ui

import android.app.PictureInPictureParams
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import androidx.annotation.RequiresApi

// Chamadas de API de nível mais alto usadas pela MainActivity.
object MainActivityApiOutline {

    @RequiresApi(Build.VERSION_CODES.M)
    fun getColor(activity: MainActivity, colorRes: Int): Int = activity.getColor(colorRes)

    @RequiresApi(Build.VERSION_CODES.O)
    fun newPipParamsBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()

    @RequiresApi(Build.VERSION_CODES.M)
    fun newKeyGenSpecBuilder(alias: String, purposes: Int): KeyGenParameterSpec.Builder =
        KeyGenParameterSpec.Builder(alias, purposes)

    fun noOp() {}

    @RequiresApi(Build.VERSION_CODES.O)
    fun enterPip(activity: MainActivity, params: PictureInPictureParams): Boolean =
        activity.enterPictureInPictureMode(params)
}
