// Publisher helper (img_loader library), obfuscated name of copyBitmap.
package com.ixtafen.img_loader

import android.graphics.Bitmap

fun f(newBitmap: Bitmap, oldBitmap: Bitmap?) = copyBitmap(newBitmap, oldBitmap)
