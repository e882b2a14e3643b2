// Stand-in for Firebase's Kotlin entry point: the object that the ktx extensions (auth, storage) hang on.
package com.google.firebase.ktx

object Firebase
