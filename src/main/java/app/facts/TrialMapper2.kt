package app.facts

import app.models.UserModel
import app.trial3.User2

// Mapper Function
fun User2.toTrial() = UserModel(
    id = id,
    name = name,
    email = email,

)
