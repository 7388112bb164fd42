/*
 * Registers Docker build and push tasks for each bndrun file that declares docker-image,
 * configured by the docker-* keys read from that bndrun. Applied to Settings, it only defers
 * itself: once all projects are evaluated, it applies itself to the root project, which takes the
 * Project branch. There, each subproject's top-level *.bndrun files get a docker.<name> task and a
 * dockerPush.<name> task. Root-level docker and dockerPush tasks are then created to depend on
 * them. The bnd Workspace must already be stored in the root project's bndWorkspace property.
 */
package org.fenrolix.blueprint.gradle;

import aQute.bnd.build.Run;
import aQute.bnd.build.Workspace;
import aQute.bnd.header.Parameters;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.initialization.Settings;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.tasks.TaskCollection;

public class FenrolixBlueprintPlugin implements Plugin<Object> {

    public static final String DEFAULT_FROM_IMAGE = "openjdk:8-jre-slim";
    public static final String DOCKER_FROM = "docker-from";
    public static final String DOCKER_MAINTAINER = "docker-maintainer";
    public static final String DOCKER_EXPOSE = "docker-expose";
    public static final String DOCKER_TAGS = "docker-tags";
    public static final String DOCKER_IMAGE = "docker-image";
    public static final String DOCKER_RESOURCES = "docker-resources";

    @Override
    public void apply(Object o) {
        if (o instanceof Settings) {
            Settings settings = (Settings) o;
            settings.getGradle().projectsEvaluated(gradle -> {
                // apply this plugin to the root project so we have config for all projects
                Project rootProject = settings.getGradle().getRootProject();
                rootProject.apply(configuration -> configuration.plugin(FenrolixBlueprintPlugin.class));
            });
        } else if (o instanceof Project) {
            Project rootProject = (Project) o;
            // Both this plugin and DockerTask read the workspace from this property; without it no
            // bndrun can be resolved, so the build fails here.
            Workspace bndWorkspace = (Workspace) rootProject.getProperties().get("bndWorkspace");
            if (bndWorkspace == null) {
                throw new GradleException("Bnd workspace not available!");
            }
            rootProject.subprojects(subProject -> {
                // find bndrun files
                subProject.fileTree(subProject.getProjectDir(), files -> files.include("*.bndrun"))
                            .forEach(bndrun -> addDockerTasks(bndWorkspace, subProject, bndrun));
            });

            // create runAll tasks
            createRunAllTask(rootProject, "docker", DockerTask.class);
            createRunAllTask(rootProject, "dockerPush", DockerPushTask.class);
        }
    }

    @SuppressWarnings("unchecked")
    private void createRunAllTask(Project rootProject, String name, Class<? extends Task> taskType) {
        // Only subprojects that already have a task of taskType contribute. The aggregate task is
        // created for the first such subproject and reused after that. Its dependencies are the
        // tasks present at this moment, because toArray takes a snapshot.
        rootProject.subprojects(subProject -> {
            TaskCollection<? extends Task> tasks = subProject.getTasks().withType(taskType);
            if (!tasks.isEmpty()) {
                // create a 'runAll' task if one exists in one of the subprojects
                Task runAll = rootProject.getTasks().findByName(name);
                if (runAll == null) {
                    runAll = rootProject.getTasks().create(name);
                }
                runAll.dependsOn(tasks.toArray());
            }
        });
    }

    private void addDockerTasks(Workspace bndWorkspace, Project subProject, File bndrunFile) {
        String bndrunFileName = bndrunFile.getName();
        // Strips the last extension, so app.bndrun gives app and the task names docker.app and
        // dockerPush.app.
        String bndrunName = bndrunFileName.substring(0, bndrunFileName.lastIndexOf('.'));
        try (Run run = Run.createRun(bndWorkspace, bndrunFile)) {
            // check if Docker info is available
            String image = run.get(DOCKER_IMAGE);
            // A bndrun without docker-image gets no tasks; returning here still closes the Run
            // through try-with-resources.
            if (image == null) {
                subProject.getLogger().log(LogLevel.INFO, "No docker information in bndrun {}", bndrunFile);
                return;
            }

            // Header values are parsed as bnd Parameters and only the keys are kept, so "latest,
            // 1.0" yields the tags latest and 1.0.
            Set<String> tags = new Parameters(run.get(DOCKER_TAGS)).keySet();
            String from = run.get(DOCKER_FROM, DEFAULT_FROM_IMAGE);
            String maintainer = run.get(DOCKER_MAINTAINER);
            List<String> exposes = new Parameters(run.get(DOCKER_EXPOSE)).keyList();
            List<String> resources = new Parameters(run.get(DOCKER_RESOURCES)).keyList();
            DockerTask dockerTask = subProject.getTasks().create("docker." + bndrunName, DockerTask.class, task -> {
                task.setDestinationDir(subProject.file("generated/docker/"+bndrunName));
                task.setBndrunFile(bndrunFile);
                task.setRepository(image);
                task.setFrom(from);
                task.setMaintainer(maintainer);
                task.setTags(tags);
                task.setExpose(exposes);
                task.setResources(resources);
            });
            // The push task shares the image and tag set with the build task and depends on it, so
            // running the push builds the image first.
            subProject.getTasks().create("dockerPush." + bndrunName, DockerPushTask.class, pushTask -> {
                pushTask.dependsOn(dockerTask);
                pushTask.setRepository(image);
                pushTask.setTags(tags);
            });
        } catch (Exception e) {
            // Any failure while reading the bndrun, including Run creation, is rethrown with the
            // file name so the failing bndrun can be identified.
            throw new GradleException(String.format("Failed to create run for bndrun file: %s", bndrunFile), e);
        }
    }

}
