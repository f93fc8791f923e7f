package com.zenbevo.tafutampenzi

import androidx.appcompat.app.AppCompatActivity

/** A screen of the larger app that this code only opens; its content is not part of this repository. */
class PremiumPackageActivity : AppCompatActivity()
