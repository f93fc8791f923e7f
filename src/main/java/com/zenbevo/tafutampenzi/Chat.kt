package com.zenbevo.tafutampenzi

/** One row of PeopleILikeActivity: a liked user, as index.php/app/usersILike answers it. */
data class Chat(val chatId: Int, val userName: String, val profilePic: String, val theUserId: Int,
                val lastUpdate: String, val locLat: Double, val locLon: Double, val locName: String)
