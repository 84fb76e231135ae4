package com.galtedor.adsdk.download;

/**
 * An APK download: where it comes from, the title and icon of the app, and the file it is saved
 * as. Built with DownloadRequestBuilder.
 */
public class DownloadRequest {

    /**
     * Each field stays null unless its builder setter is called.
     */
    private String url;
    private String title;
    private String fileName;
    private String iconUrl;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public static class DownloadRequestBuilder {

        /**
         * build hands out this very object, so a setter called after build changes the request
         * already returned; use a new builder for each download.
         */
        private DownloadRequest request = new DownloadRequest();

        public DownloadRequestBuilder setUrl(String url) {
            request.url = url;
            return this;
        }

        public DownloadRequestBuilder setTitle(String title) {
            request.title = title;
            return this;
        }

        public DownloadRequestBuilder setFileName(String fileName) {
            request.fileName = fileName;
            return this;
        }

        public DownloadRequestBuilder setIconUrl(String iconUrl) {
            request.iconUrl = iconUrl;
            return this;
        }

        public DownloadRequest build() {
            return request;
        }
    }
}
