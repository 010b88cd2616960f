/*
 * Keeps one Picasso instance and the current Dropbox client in static fields. init stores the
 * client every time but builds Picasso only on its first call, adding a request handler for the
 * "dropbox" scheme. That handler reads the static client when a load runs, so the client passed by
 * the latest init call is the one used.
 */
package com.ixdetor.android.ixdetor.dropbox;

import android.content.Context;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso for the Dropbox screens: besides web images it loads "dropbox:/path/of/file" URIs as the
 * file's thumbnail, fetched with the Dropbox client.
 */
public class PicassoClient {

    private static Picasso sPicasso;

    /**
     * Picasso is built once; later calls only hand the thumbnail loader the newest client.
     */
    public static void init(Context context, DbxClientV2 dbxClient) {
        sDbxClient = dbxClient;
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context).addRequestHandler(new RequestHandler() {
                @Override
                public boolean canHandleRequest(Request data) {
                    // Other schemes fall through to Picasso's built-in handlers.
                    return "dropbox".equals(data.uri.getScheme());
                }

                @Override
                public Result load(Request request, int networkPolicy) throws IOException {
                    try {
                        // The URI's path is the Dropbox path: "dropbox:/a/b.jpg" asks for
                        // "/a/b.jpg" as a 128x128 JPEG.
                        DbxDownloader<FileMetadata> downloader = sDbxClient.files()
                                .getThumbnailBuilder(request.uri.getPath())
                                .withFormat(ThumbnailFormat.JPEG)
                                .withSize(ThumbnailSize.W128H128)
                                .start();
                        return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
                    } catch (DbxException e) {
                        // load may only throw IOException, so Dropbox errors are wrapped and reach
                        // Picasso as a failed load.
                        throw new IOException(e);
                    }
                }
            }).build();
        }
    }

    private static DbxClientV2 sDbxClient;
}
