// Part of the Twitter stand-in: twitter4j 4.0.7 reads its URLs from the twitter4j.* system
// properties but has no setting for the media upload URL. This configuration factory, chosen with
// -Dtwitter4j.configurationFactory=standin.UploadURLConfigurationFactory, builds the configuration
// from the same URL properties plus twitter4j.uploadBaseURL, so that uploads go to the stand-in too.
package standin;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationFactory;

public class UploadURLConfigurationFactory implements ConfigurationFactory {
    private static final Configuration ROOT = new ConfigurationBuilder()
            .setRestBaseURL(System.getProperty("twitter4j.restBaseURL"))
            .setUploadBaseURL(System.getProperty("twitter4j.uploadBaseURL"))
            .setOAuthRequestTokenURL(System.getProperty("twitter4j.oauth.requestTokenURL"))
            .setOAuthAuthorizationURL(System.getProperty("twitter4j.oauth.authorizationURL"))
            .setOAuthAccessTokenURL(System.getProperty("twitter4j.oauth.accessTokenURL"))
            .build();

    @Override
    public Configuration getInstance() {
        return ROOT;
    }

    @Override
    public Configuration getInstance(String treePath) {
        return ROOT;
    }

    @Override
    public void dispose() {
    }
}
