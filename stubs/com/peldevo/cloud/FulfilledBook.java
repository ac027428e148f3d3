/*
 * Working replacement for the cloud client's FulfilledBook type, written from its callers: a book
 * the cloud holds for a user, with its links and Dublin Core metadata.
 */
package com.peldevo.cloud;

public class FulfilledBook {

    private final String uuid;
    private final String userUUID;
    private final long dateModified;
    private final String selfLink;
    private final String thumbnailLink;
    private final String mediaLink;
    private final Metadata metadata;

    public FulfilledBook(String uuid, String userUUID, long dateModified, String selfLink,
            String thumbnailLink, String mediaLink, Metadata metadata) {
        this.uuid = uuid;
        this.userUUID = userUUID;
        this.dateModified = dateModified;
        this.selfLink = selfLink;
        this.thumbnailLink = thumbnailLink;
        this.mediaLink = mediaLink;
        this.metadata = metadata;
    }

    public String getUUID() {
        return uuid;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getSelfLink() {
        return selfLink;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The book's Dublin Core metadata. */
    public static class Metadata {

        private final String title;
        private final String creator;
        private final String publisher;
        private final String description;
        private final String language;
        private final String format;
        private final String identifier;

        public Metadata(String title, String creator, String publisher, String description,
                String language, String format, String identifier) {
            this.title = title;
            this.creator = creator;
            this.publisher = publisher;
            this.description = description;
            this.language = language;
            this.format = format;
            this.identifier = identifier;
        }

        public String getTitle() {
            return title;
        }

        public String getCreator() {
            return creator;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getDescription() {
            return description;
        }

        public String getLanguage() {
            return language;
        }

        public String getFormat() {
            return format;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
