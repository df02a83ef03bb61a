package com.melratix.recipe

import com.melratix.recipe.application.RecipeApplication

/**
 * The signed-in user's session as the control API knows it.
 */
object Auth {
    // The session id is the access token of the current Cognito session.
    fun getSid(): String = RecipeApplication.cognitoUserSession.accessToken.jwtToken
}
