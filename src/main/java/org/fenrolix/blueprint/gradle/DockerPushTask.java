/*
 * Pushes an already built Docker image to its registry, once for each tag, as the second half of
 * the build-then-push pair the plugin registers. The registry user, password and email are looked
 * up on each run, and an environment variable takes precedence over a Gradle project property.
 * They are handed to a docker-java client that lives only for this action.
 */
package org.fenrolix.blueprint.gradle;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.command.PushImageResultCallback;

import java.io.IOException;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;

public class DockerPushTask extends DefaultTask {

    @Input
    private String repository;
    @Input
    private Set<String> tags;

    @TaskAction
    public void runTask() {
        String dockerUser = getProperty("DOCKER_USER", "docker.user");
        String dockerPassword = getProperty("DOCKER_PASSWORD", "docker.password");
        String dockerEmail = getProperty("DOCKER_EMAIL", "docker.email");

        try (DockerClient dockerClient = DockerClientBuilder.getInstance(DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withRegistryUsername(dockerUser)
                .withRegistryPassword(dockerPassword)
                .withRegistryEmail(dockerEmail))
                .build()) {
            // Each push blocks on awaitSuccess before the next tag starts, so tags go out one at a
            // time in the set's iteration order.
            for (String tag : tags) {
                dockerClient.pushImageCmd(repository).withTag(tag).exec(new PushImageResultCallback()).awaitSuccess();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the environment variable if it is set, otherwise the project property cast to
     * String, and null when neither is defined.
     */
    private String getProperty(String envVarName, String gradlePropertyKey) {
        String value = System.getenv(envVarName);
        if (value == null) {
            value = (String) getProject().findProperty(gradlePropertyKey);
        }
        return value;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
