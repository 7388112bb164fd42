/*
 * Turns a bndrun file into a Docker image through ordered steps that all write into
 * destinationDir. Bnd exports an executable jar, and the configured resources are copied beside
 * it. A Dockerfile is then written that copies both into the image and runs the jar, and
 * docker-java builds it under every repository:tag name. The jar's file name comes from the
 * export, and the container-side resource paths are gathered while copying; both are carried
 * forward into the Dockerfile. The bnd Workspace is not created here but read from the root
 * project's bndWorkspace property.
 */
package org.fenrolix.blueprint.gradle;

import aQute.bnd.build.Run;
import aQute.bnd.build.Workspace;
import aQute.bnd.osgi.Resource;
import aQute.lib.io.IO;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.command.BuildImageResultCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.CopySpec;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

public class DockerTask extends DefaultTask {

    @Input
    private File bndrunFile;
    @Input
    private String from;
    @Input
    private String repository;
    @Input
    private Set<String> tags;
    @Input
    private String maintainer;
    @Input
    private List<String> expose;
    /**
     * Each entry is either a single path used on both sides or dest=src, where dest is the path
     * under destinationDir and in the image, and src is resolved by the project.
     */
    @Input
    private List<String> resources;
    @OutputDirectory
    private File destinationDir;

    @TaskAction
    public void runTask() {
        // ensure destinationDir exists
        if (!destinationDir.exists()) {
            if (!destinationDir.mkdirs()) {
                throw new GradleException("Destination dir not available");
            }
        }

        // retrieve bnd workspace
        Workspace bndWorkspace = (Workspace) getProject().getRootProject().getProperties().get("bndWorkspace");
        // create executable jar
        String executableJarFileName;
        try (Run run = Run.createRun(bndWorkspace, bndrunFile)) {
            // The export's key is the jar's file name and its value is the jar content; that name
            // is reused by the COPY and ENTRYPOINT lines below.
            Map.Entry<String, Resource> export = run.export("bnd.executablejar", Collections.emptyMap());
            //noinspection ConstantConditions
            executableJarFileName = export.getKey();
            File executableJarFile = new File(destinationDir, executableJarFileName);
            IO.copy(export.getValue().openInputStream(), executableJarFile);
        } catch (Exception e) {
            throw new GradleException("Failed to generate executable jar", e);
        }

        // copy resources
        List<String> resourcesInContainer = new ArrayList<>();
        for (String resource : resources) {
            // For "conf/app.yml=src/docker/app.yml", dest is conf/app.yml and src is
            // src/docker/app.yml. "a=b=c" splits into three parts, and "a=" splits into one
            // because split drops trailing empty strings, so both are rejected.
            String[] split = resource.split("=");
            String src, dest;
            if (resource.contains("=")) {
                if (split.length != 2) {
                    throw new GradleException(String.format("Invalid docker-resource '%s'", resource));
                }
                src = split[1];
                dest = split[0];
            } else {
                src = resource;
                dest = resource;
            }
            resourcesInContainer.add(dest);
            File target = new File(destinationDir, dest);
            // This is decided before copying and checked against the source, so a file source is
            // renamed to dest while a directory source has its contents copied into a dest
            // directory.
            boolean singleFile = getProject().file(src).isFile();
            getProject().copy((CopySpec copySpec) -> {
                copySpec.from(src);
                // a single file goes into dest's parent under dest's name, not into a directory dest
                if (singleFile) {
                    copySpec.into(target.getParentFile());
                    copySpec.rename(name -> target.getName());
                } else {
                    copySpec.into(target);
                }
            });
        }

        // generate Dockerfile
        File dockerFile = new File(destinationDir, "Dockerfile");
        try (FileWriter writer = new FileWriter(dockerFile)) {
            writer.write(String.format("FROM %s\n", from));
            if (maintainer != null) {
                writer.write(String.format("MAINTAINER %s\n", maintainer));
            }
            // Ports are joined with spaces into one instruction, so [8080, 8443] becomes EXPOSE
            // 8080 8443; an empty list writes no EXPOSE line.
            if (!expose.isEmpty()) {
                writer.write(String.format("EXPOSE %s\n", expose.stream().collect(Collectors.joining(" "))));
            }
            // Source and destination are the same relative path, so the jar and every resource
            // keep in the image the layout they have under destinationDir.
            writer.write(String.format("COPY %1$s %1$s\n", executableJarFileName));
            for (String resource : resourcesInContainer) {
                writer.write(String.format("COPY %1$s %1$s\n", resource));
            }
            // use the default java memory options, can/should be overwritten by the actual docker run
            writer.write("ENV JAVA_MEMORY -XX:+UnlockExperimentalVMOptions -XX:+UseCGroupMemoryLimitForHeap -XX:MaxRAMFraction=2\n");
            // The shell form lets $JAVA_MEMORY and $JAVA_OPTS expand when the container starts,
            // and exec replaces the shell with the java process.
            writer.write(String.format("ENTRYPOINT exec java $JAVA_MEMORY $JAVA_OPTS -jar %s\n", executableJarFileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Each tag is prefixed with the repository, so repository app with tags {latest, 1.0}
        // gives app:latest and app:1.0.
        Set<String> buildTags = tags.stream().map(t -> repository + ":" + t).collect(Collectors.toSet());
        getLogger().info("Building docker image: {}", buildTags);

        try (DockerClient dockerClient = DockerClientBuilder.getInstance().build()) {
            BuildImageCmd buildImageCmd = dockerClient.buildImageCmd().withDockerfile(dockerFile).withTags(buildTags);
            // Blocks until the build reports an image id, so the task does not finish before the
            // image exists.
            buildImageCmd.exec(new BuildImageResultCallback()).awaitImageId();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDestinationDir(File destinationDir) {
        this.destinationDir = destinationDir;
    }

    public void setBndrunFile(File bndrunFile) {
        this.bndrunFile = bndrunFile;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setMaintainer(String maintainer) {
        this.maintainer = maintainer;
    }

    public void setExpose(List<String> expose) {
        this.expose = expose;
    }

    public void setResources(List<String> resources) {
        this.resources = resources;
    }
}
