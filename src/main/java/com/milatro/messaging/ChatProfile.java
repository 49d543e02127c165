/*
 * Holds a chat profile's settings as plain mutable fields, each reachable directly and through a
 * getter and setter pair with no validation or conversion. It implements Serializable, which only
 * works when the queues list and every ChatQueue in it are serializable too. With no
 * serialVersionUID declared, Java derives one from the class shape, so adding or removing fields
 * stops older serialized data from being read.
 */
package com.milatro.messaging;

import app.conference.chat.ChatQueue;

import java.io.Serializable;
import java.util.List;

public class ChatProfile implements Serializable {
    public String id;
    public String portalId;
    /**
     * The int fields default to 0, so an unset projectId or numberOfAgents can't be told apart
     * from a real 0.
     */
    public int projectId;
    public String language;
    public String background;
    public boolean isAutoCreateTicket;
    public String popupAnswerUrl;
    public int numberOfAgents;
    public String logoUrl;
    public boolean enabledBusinessHour;
    public String businessHourId;
    public String businessHour;
    /**
     * Stays null until set; getQueues returns this same list, so changes a caller makes to it also
     * change the profile.
     */
    public List<ChatQueue> queues;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isAutoCreateTicket() {
        return isAutoCreateTicket;
    }

    public void setAutoCreateTicket(boolean autoCreateTicket) {
        isAutoCreateTicket = autoCreateTicket;
    }

    public String getPopupAnswerUrl() {
        return popupAnswerUrl;
    }

    public void setPopupAnswerUrl(String popupAnswerUrl) {
        this.popupAnswerUrl = popupAnswerUrl;
    }

    public int getNumberOfAgents() {
        return numberOfAgents;
    }

    public void setNumberOfAgents(int numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean isEnabledBusinessHour() {
        return enabledBusinessHour;
    }

    public void setEnabledBusinessHour(boolean enabledBusinessHour) {
        this.enabledBusinessHour = enabledBusinessHour;
    }

    public String getBusinessHourId() {
        return businessHourId;
    }

    public void setBusinessHourId(String businessHourId) {
        this.businessHourId = businessHourId;
    }

    public String getBusinessHour() {
        return businessHour;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }

    public List<ChatQueue> getQueues() {
        return queues;
    }

    public void setQueues(List<ChatQueue> queues) {
        this.queues = queues;
    }
}
