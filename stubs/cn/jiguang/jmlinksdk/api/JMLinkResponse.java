/*
 * Small working replacement for the JMLink SDK (JiGuang), which no registry here serves. Only what
 * NewJmlinkActivity calls, written from its callers.
 */
package cn.jiguang.jmlinksdk.api;

/** Receives the data of a routed link. */
public interface JMLinkResponse {
    void response(JMLinkResponseObj resp);
}
