package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * The JSON body of a client message to or from the console: the items, and in a reply the
 * result and error.
 */
public class ClientMessage<T> {

    private String error;
    private ClientResult clientResult;
    private List<T> itemList;

    public ClientMessage() {
    }

    public ClientMessage(String error, ClientResult clientResult, List<T> itemList) {
        this.error = error;
        this.clientResult = clientResult;
        this.itemList = itemList;
    }

    public String getError() {
        return error;
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public List<T> getItemList() {
        return itemList;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }
}
