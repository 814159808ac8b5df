/*
 * A callback that receives one String message per onMessage call.
 */
package com.cyratix.superdem;

interface MessageListener {

    void onMessage(String message);

}
