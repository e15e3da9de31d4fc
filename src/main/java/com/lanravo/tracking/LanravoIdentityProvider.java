/*
 * Supplies the AWS Cognito credentials flow with the current Lanravo access token as the developer
 * identity token.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.api.OAuthApi;
import com.lanravo.storage.LanravoPreferences;

/**
 * Cognito identities for Lanravo users: the token is the signed-in user's access token.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private final Context mContext;

    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
        mContext = context;
    }

    @Override
    public String refresh() {
        // The grant is read fresh on each refresh, so signing in or out takes effect on the next
        // call. When signed out the token is null and the current identity id is passed on
        // unchanged.
        OAuthApi.Grant grant = LanravoPreferences.instance(mContext).getGrant();
        String token = grant != null ? grant.accessToken : null;
        update(getIdentityId(), token);
        return token;
    }
}
