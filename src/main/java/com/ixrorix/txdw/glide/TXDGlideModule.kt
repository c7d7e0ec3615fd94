/*
 * Declares an AppGlideModule subclass that adds no configuration.
 */
package com.ixrorix.txdw.glide

class TXDGlideModule : com.bumptech.glide.module.AppGlideModule()
