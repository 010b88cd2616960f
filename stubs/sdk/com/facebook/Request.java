// Stand-in for the Facebook SDK's Request (sign-in service; not rebuilt): /me answers with the
// account the session was opened for.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        callback.onCompleted(session.isOpened() ? Session.getAccount() : null, new Response());
    }
}
