/*
 * Tells whether a template was last serialized for the server or for the client.
 */
package com.philips.tasy.healthcheck.commons.template;

enum EnTemplateOrigin {
    SERVER, CLIENT;
}
