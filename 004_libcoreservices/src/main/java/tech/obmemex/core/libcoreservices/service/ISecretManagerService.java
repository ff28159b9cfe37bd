/*
 * Contract for reading a secret's text by name within a project.
 */
package tech.obmemex.core.libcoreservices.service;

import tech.obmemex.core.libcorebase.entity.BaseError;

public interface ISecretManagerService {
    String getSecret(String secretPath, String projectId) throws BaseError;
}
