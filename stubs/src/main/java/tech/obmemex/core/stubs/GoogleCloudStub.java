/*
 * Stand-in for Google Cloud, which can't be reached here: it serves on this machine the calls that the libraries
 * make to Pub/Sub (Publisher/Publish) and Secret Manager (AccessSecretVersion) over gRPC with TLS on port 443, and a
 * Compute Engine metadata server on port 8089 that hands out a fixed access token (sign-in is not rebuilt).
 * The clients reach it through settings alone: jdk.net.hosts.file=stubs/hosts,
 * javax.net.ssl.trustStore=stubs/stub-truststore.p12 (password changeit) and GCE_METADATA_HOST=127.0.0.1:8089.
 */
package tech.obmemex.core.stubs;

import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.sun.net.httpserver.HttpServer;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.CRC32C;

import javax.net.ssl.KeyManagerFactory;

public class GoogleCloudStub {

    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final String TOKEN_PATH = "/computeMetadata/v1/instance/service-accounts/default/token";

    /** A message that was published, with the topic it went to */
    public record Published(String topic, String messageId, PubsubMessage message) { }

    private final Map<String, String> secrets;
    private final List<Published> published = new CopyOnWriteArrayList<>();
    private final AtomicLong nextMessageId = new AtomicLong(1);
    private Server grpcServer;
    private HttpServer metadataServer;

    public GoogleCloudStub(Map<String, String> secrets) {
        this.secrets = secrets;
    }

    /**
     * Starts the stand-in with the secrets of a file of name=value lines
     *
     * @param args the secrets file, stubs/secrets.properties when none is given
     */
    public static void main(String[] args) throws Exception {
        Properties secrets = new Properties();
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "stubs/secrets.properties", StandardCharsets.UTF_8)) {
            secrets.load(reader);
        }
        GoogleCloudStub stub = new GoogleCloudStub(secrets.stringPropertyNames().stream()
                .collect(Collectors.toMap(name -> name, secrets::getProperty))).start();
        System.out.println("Google Cloud stand-in started with the secrets " + secrets.keySet());
        stub.grpcServer.awaitTermination();
    }

    public GoogleCloudStub start() throws IOException, GeneralSecurityException {
        metadataServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // Requests are answered without checking their Metadata-Flavor header, which the Compute
        // Engine metadata server requires, rejecting calls that lack it.
        metadataServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = TOKEN_PATH.equals(path)
                    ? "{\"access_token\":\"stub-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.getResponseHeaders().add("Metadata-Flavor", "Google");
            exchange.sendResponseHeaders("/".equals(path) || body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadataServer.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = GoogleCloudStub.class.getResourceAsStream("/stub-keystore.p12")) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 443))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keyManagers)).build())
                .addService(new PublisherGrpc.PublisherImplBase() {
                    @Override
                    public void publish(PublishRequest request, StreamObserver<PublishResponse> responseObserver) {
                        responseObserver.onNext(GoogleCloudStub.this.publish(request));
                        responseObserver.onCompleted();
                    }
                })
                .addService(secretManagerService())
                .build()
                .start();
        return this;
    }

    public void stop() throws InterruptedException {
        grpcServer.shutdownNow().awaitTermination();
        metadataServer.stop(0);
    }

    /** @return the messages published so far, oldest first */
    public List<Published> published() {
        return published;
    }

    private PublishResponse publish(PublishRequest request) {
        PublishResponse.Builder response = PublishResponse.newBuilder();
        for (PubsubMessage message : request.getMessagesList()) {
            String messageId = String.valueOf(nextMessageId.getAndIncrement());
            // Any topic is accepted and recorded here, while Pub/Sub answers NOT_FOUND for a topic
            // that does not exist.
            published.add(new Published(request.getTopic(), messageId, message));
            System.out.printf("Pub/Sub message %s to %s: %s %s%n", messageId, request.getTopic(),
                    message.getData().toStringUtf8(), message.getAttributesMap());
            response.addMessageIds(messageId);
        }
        return response.build();
    }

    // The Secret Manager service has no generated gRPC stub: its one called method is described here
    private ServerServiceDefinition secretManagerService() {
        String service = "google.cloud.secretmanager.v1.SecretManagerService";
        MethodDescriptor<AccessSecretVersionRequest, AccessSecretVersionResponse> accessSecretVersion =
                MethodDescriptor.<AccessSecretVersionRequest, AccessSecretVersionResponse>newBuilder()
                        .setType(MethodDescriptor.MethodType.UNARY)
                        .setFullMethodName(MethodDescriptor.generateFullMethodName(service, "AccessSecretVersion"))
                        .setRequestMarshaller(ProtoUtils.marshaller(AccessSecretVersionRequest.getDefaultInstance()))
                        .setResponseMarshaller(ProtoUtils.marshaller(AccessSecretVersionResponse.getDefaultInstance()))
                        .build();
        return ServerServiceDefinition.builder(service)
                .addMethod(accessSecretVersion, ServerCalls.asyncUnaryCall(this::accessSecretVersion))
                .build();
    }

    // name: projects/{project}/secrets/{secret}/versions/{version}
    private void accessSecretVersion(AccessSecretVersionRequest request,
                                     StreamObserver<AccessSecretVersionResponse> responseObserver) {
        String[] name = request.getName().split("/");
        // Only the secret id at index 3 is looked up, and the project at index 1 and the version
        // at index 5 are ignored. Every version of a secret, in any project, therefore gives one
        // value, whereas Secret Manager resolves each version on its own.
        String value = name.length == 6 ? secrets.get(name[3]) : null;
        if (value == null) {
            responseObserver.onError(Status.NOT_FOUND.withDescription("Secret not found: " + request.getName())
                    .asRuntimeException());
            return;
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        CRC32C checksum = new CRC32C();
        checksum.update(data);
        responseObserver.onNext(AccessSecretVersionResponse.newBuilder()
                .setName(request.getName())
                .setPayload(SecretPayload.newBuilder().setData(ByteString.copyFrom(data)).setDataCrc32C(checksum.getValue()))
                .build());
        responseObserver.onCompleted();
    }
}
