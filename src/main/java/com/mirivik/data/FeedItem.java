/*
 * A plain holder of seventeen strings, each with a getter and a setter. Nothing is checked or
 * converted, so numbers, times and flags are stored as text, and each screen parses or compares
 * them itself. Any field that is never set stays null.
 */
package com.mirivik.data;

/**
 * One row of any list in the app. Each screen reuses these string fields for its own data.
 */
public class FeedItem {

    private String id;
    private String userId;
    private String name;
    /**
     * In the notification list this holds the database "attended" value as text.
     */
    private String status;
    private String description;
    private String bodyContent;
    private String profilePic;
    /**
     * Not always a web address: the screens shown store a database key or a word type here.
     */
    private String url;
    private String email;
    /**
     * Holds a phone number in the notification list and a category in the vocabulary list.
     */
    private String postTags;
    /**
     * Holds a count, or in reviews a rating. CustomerReviewAdapter parses it with
     * Float.parseFloat, so there it must be numeric text.
     */
    private String countHype;
    private String viewCount;
    /**
     * For reviews, a time in milliseconds written as text, passed to
     * UtilityClass.convertTimestamp.
     */
    private String dateJoined;
    private String timeStamp;
    private String userInterests;
    private String showIdentity;
    private String filetype;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPostTags() {
        return postTags;
    }

    public void setPostTags(String postTags) {
        this.postTags = postTags;
    }

    public String getCountHype() {
        return countHype;
    }

    public void setCountHype(String countHype) {
        this.countHype = countHype;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getDateJoined() {
        return dateJoined;
    }

    public void setDateJoined(String dateJoined) {
        this.dateJoined = dateJoined;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUserInterests() {
        return userInterests;
    }

    public void setUserInterests(String userInterests) {
        this.userInterests = userInterests;
    }

    public String getShowIdentity() {
        return showIdentity;
    }

    public void setShowIdentity(String showIdentity) {
        this.showIdentity = showIdentity;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }
}
