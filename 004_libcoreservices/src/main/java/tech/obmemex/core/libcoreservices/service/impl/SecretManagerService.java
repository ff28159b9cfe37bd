/*
 * Reads the latest version of a named secret from Google Cloud Secret Manager and returns its
 * payload as UTF-8 text. The method opens a client per call, fetches the version, and checks the
 * payload's CRC32C against the checksum reported in the response. Failure to create the client, or
 * a checksum mismatch, is logged and rethrown as ServiceInternalError. That error carries a
 * message looked up through IMessageService under COMMON_SERVICES_ERROR_INTERNAL.
 */
package tech.obmemex.core.libcoreservices.service.impl;

import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretVersionName;

import java.io.IOException;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import tech.obmemex.core.libcorebase.entity.BaseError;
import tech.obmemex.core.libcorebase.entity.ServiceInternalError;
import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;
import tech.obmemex.core.libcorelogging.SingletonLogger;
import tech.obmemex.core.libcoreservices.service.IMessageService;
import tech.obmemex.core.libcoreservices.service.ISecretManagerService;

@Service
@RequiredArgsConstructor
public class SecretManagerService implements ISecretManagerService {

    /**
     * Message key resolved through messageService for both error paths; it is public so other code
     * can refer to the same key.
     */
    private final SingletonLogger logger;
    private final IMessageService messageService;

    public static final String COMMON_SERVICES_ERROR_INTERNAL= "common.services.error.internal";

    @Override
    public String getSecret(String secret, String projectId) throws BaseError {
        logger.info("Getting secret from Secret Manager with name: {0} and projectId: {1}",
                secret,
                projectId
        );

        AccessSecretVersionResponse response;
        // try-with-resources closes the client after the single call. The response is already held
        // in memory, so reading the payload after the block still works.
        try (SecretManagerServiceClient client = SecretManagerServiceClient.create()) {
            SecretVersionName secretVersionName = SecretVersionName.of(projectId, secret, "latest");
            response = client.accessSecretVersion(secretVersionName);
        } catch (IOException exception) {
            logger.error(String.format("Error creating SecretManager client. Error: %s",
                            exception.getMessage()
                    )
            );
            throw new ServiceInternalError(
                    ErrorStatus.INTERNAL_SERVER_ERROR,
                    this.messageService.getMessage(COMMON_SERVICES_ERROR_INTERNAL),
                    ErrorCode.INTERNAL_SERVER_ERROR
            );
        }
        // Verify the payload checksum.
        byte[] data = response.getPayload().getData().toByteArray();
        Checksum checksum = new CRC32C();
        checksum.update(data, 0, data.length);
        logger.info(String.format("Verifying secret checksum: %s",
                        secret
                )
        );
        // A mismatch means the bytes received differ from what the service checksummed, so the
        // secret is refused rather than returned corrupted.
        if (response.getPayload().getDataCrc32C() != checksum.getValue()) {
            logger.error(String.format("Data corruption detected for secret: %s",
                            secret
                    )
            );
            throw new ServiceInternalError(
                    ErrorStatus.INTERNAL_SERVER_ERROR,
                    this.messageService.getMessage(COMMON_SERVICES_ERROR_INTERNAL),
                    ErrorCode.INTERNAL_SERVER_ERROR
            );
        }
        logger.info(String.format("Secret: %s successfully obtained\"",
                secret
        ));
        return response.getPayload().getData().toStringUtf8();
    }

}
