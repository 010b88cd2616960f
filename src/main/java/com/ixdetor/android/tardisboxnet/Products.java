/*
 * Requests product plans: getAllPlans sends userUUID and lang as name/value pairs to the products
 * endpoint through the inherited post, returns its String result and passes on any IOException.
 */
package com.ixdetor.android.tardisboxnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Products  extends TardisNetworkClient{ 
    public String getAllPlans(final String userUUID, final String lang) throws IOException{
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));//Tardis Box account userUUID
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        
        return post(host("https://api.media-cloud.example") + "/products/get-product-plan", nameValuePairs);
    }
}
