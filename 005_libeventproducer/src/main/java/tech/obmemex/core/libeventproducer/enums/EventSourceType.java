package tech.obmemex.core.libeventproducer.enums;

/**
 * Enumeration of the event producer drivers supported.
 *
 * <p>For now only to perform sending events to GCP Topic are supported.</p>
 */

public enum EventSourceType {
    GCP_PUBLISHER
}
