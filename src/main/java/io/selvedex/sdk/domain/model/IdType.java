/*
 * Three identifier kinds, ADID, LOG_ID and NONE, with no attached values.
 */
package io.selvedex.sdk.domain.model;

public enum IdType {
    ADID,
    LOG_ID,
    NONE
}
