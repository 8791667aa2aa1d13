/*
 * Stand-in for the Gx server client library (com.zalvevio.*): an in-memory Gx server behind its
 * facade. It has no licence (see ServerInformation). Its persistence models are the folders
 * <root>/input/S3 (model "S3") and <root>/output (model "output").
 */
package com.zalvevio.api.server.facade.model;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CLCServerFacade {

	private final LoginManager loginManager;
	private final Map<String, Path> persistenceModelRoots = new LinkedHashMap<>();
	private final Map<String, ServerCommandReference> workflows = new LinkedHashMap<>();
	private final Map<String, ClcProcessReflection> processes = new HashMap<>();
	private final Map<String, ServerCommandOutput> processOutputs = new HashMap<>();
	private final List<String> users = new ArrayList<>(List.of("root"));
	private int lastProcessId = 0;

	public CLCServerFacade(String host, int port, Path persistenceRoot) {
		loginManager = new LoginManager(new CLCClientSession(host, port));
		persistenceModelRoots.put("S3", persistenceRoot.resolve("input/S3"));
		persistenceModelRoots.put("output", persistenceRoot.resolve("output"));
	}

	public ServerInformation getServerInformation() throws ServiceException {
		return new ServerInformation();
	}

	public LoginManager getLoginManager() {
		return loginManager;
	}

	// Workflows

	public synchronized InstalledWorkflows workflowManagerList() {
		return new InstalledWorkflows(getInstalledPlugins().stream().map(InstalledWorkflowPlugin::new).collect(Collectors.toList()));
	}

	public synchronized List<ThinPluginDescriptor> getInstalledPlugins() {
		return workflows.values().stream().map(w -> new ThinPluginDescriptor(w.getId(), w.getName())).collect(Collectors.toList());
	}

	public synchronized void workflowManagerUnInstall(String workflowId) throws ServiceException {
		if (workflows.remove(workflowId) == null) {
			throw new ServiceException("Workflow is not installed: " + workflowId);
		}
	}

	public synchronized List<ServerCommandReference> getServerCommandRefsLoaded() {
		return new ArrayList<>(workflows.values());
	}

	public synchronized ServerCommandReference getServerCommandRefLoaded(String key) throws ServiceException {
		if (PublicCommandKeys.PLUGIN_MANAGEMENT_COMMAND_KEY.equals(key)) {
			return new ServerPluginManagementCommandReference();
		}
		ServerCommandReference workflow = workflows.get(key);
		if (workflow == null) {
			throw new ServiceException("No command loaded with key " + key);
		}
		return workflow;
	}

	// Processes: each command runs to its end before execute returns.

	public synchronized String execute(ServerCommandReference command) throws ServiceException {
		String processId = String.valueOf(++lastProcessId);
		List<ThinException> errors = new ArrayList<>();
		if (command instanceof ServerPluginManagementCommandReference) {
			try {
				install((ServerPluginManagementParameters) command.getCommandParameters());
			} catch (IOException | IllegalArgumentException e) {
				errors.add(new ThinException("Installing failed: " + e.getMessage()));
			}
		} else if (workflows.containsKey(command.getId())) {
			try {
				processOutputs.put(processId, runWorkflow(command));
			} catch (IOException | InvalidClcUrlException | RuntimeException e) {
				errors.add(new ThinException("Workflow failed: " + e.getMessage()));
			}
		} else {
			throw new ServiceException("Command is not loaded: " + command.getId());
		}
		processes.put(processId, new ClcProcessReflection(command.getName(), errors));
		return processId;
	}

	private void install(ServerPluginManagementParameters parameters) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(parameters.getCpaFileToInstall().dataHandler.getInputStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("workflow.properties")) {
					Properties properties = new Properties();
					properties.load(zip);
					BasicDescriptor descriptor = new BasicDescriptor(properties);
					workflows.put(descriptor.getId(), new ServerCommandReference(descriptor.getId(), descriptor.getName(), new WorkflowCommandParameters()));
					return;
				}
			}
		}
		throw new IOException(parameters.getCpaFileToInstall().getDataName() + " holds no workflow.properties");
	}

	/**
	 * A run leaves a folder named after the workflow in its destination, with a run report.
	 */
	private ServerCommandOutput runWorkflow(ServerCommandReference workflow) throws IOException, InvalidClcUrlException {
		String destination = ((WorkflowCommandParameters) workflow.getCommandParameters()).getServerWorkflowDestination().getClcUrl();
		ClcPersistenceEntry entry = ((ClcServerObjectUrl) ClcUrlFactory.createClcUrl(destination)).getResource();
		Path runFolder = Files.createDirectories(persistenceModelRoots.get(entry.getPersistenceModel()).resolve(String.join("/", entry.getObjectPath())).resolve(workflow.getName()));
		Files.writeString(runFolder.resolve("run.txt"), workflow.getName() + " (" + workflow.getId() + ") ran, writing to " + destination + "\n");
		ServerCommandOutput output = new ServerCommandOutput();
		output.setCommandId(workflow.getId());
		output.setCommandName(workflow.getName());
		output.setDestination(destination);
		return output;
	}

	public synchronized ClcProcessReflection getSessionProcess(String processId) throws ServiceException {
		ClcProcessReflection process = processes.get(processId);
		if (process == null) {
			throw new ServiceException("No process " + processId);
		}
		return process;
	}

	public synchronized ServerCommandOutput getProcessOutput(String processId) {
		return processOutputs.get(processId);
	}

	public synchronized void doRemoveTerminatedProcess(String processId) {
		processes.remove(processId);
		processOutputs.remove(processId);
	}

	public WorkflowsReferenceDataResolveResult resolveWorkflowReferenceData(DirectControllable controllable) {
		List<ServerCommandReference> installed = getServerCommandRefsLoaded();
		controllable.onProgress(0);
		for (int i = 0; i < installed.size(); i++) {
			controllable.onStatusDescription("Resolving reference data of " + installed.get(i).getName());
			controllable.onProgress(100 * (i + 1) / installed.size());
		}
		return new WorkflowsReferenceDataResolveResult(new ArrayList<>());
	}

	// Users: root is always there.

	public synchronized List<String> getUsers() throws ServiceException {
		return new ArrayList<>(users);
	}

	public synchronized void addUser(String userId, String password, UserMetainformation metainformation) throws ServiceException {
		if (users.contains(userId)) {
			throw new ServiceException("User exists: " + userId);
		}
		users.add(userId);
	}

	public synchronized void removeUser(String userId) throws ServiceException {
		if (userId.equals("root") || !users.remove(userId)) {
			throw new ServiceException("Cannot remove user " + userId);
		}
	}

	// Persistence: a structure's id is its model's id, then "/" and its path in the model.

	public List<TransportPersistenceModel> listPersistenceModels() throws ServiceException {
		return persistenceModelRoots.keySet().stream().map(name -> new TransportPersistenceModel(name, name)).collect(Collectors.toList());
	}

	public List<TransportPersistenceStructure> list(String persistenceModelId, String containerId, boolean recursive) throws ServiceException {
		Path container = locate(persistenceModelId, containerId);
		try (Stream<Path> children = recursive ? Files.walk(container).skip(1) : Files.list(container)) {
			return children.map(child -> structure(persistenceModelId, child)).collect(Collectors.toList());
		} catch (IOException e) {
			throw new ServiceException("Cannot list " + containerId, e);
		}
	}

	/**
	 * Finds the object with the given path below a container. An element names a folder, or a file
	 * with or without its extension, as data objects are named.
	 */
	public TransportPersistenceStructure getObjectFromPath(String[] path, String persistenceModelId, String containerId) throws ServiceException {
		Path current = locate(persistenceModelId, containerId);
		for (String element : path) {
			Path parent = current;
			try (Stream<Path> children = Files.list(parent)) {
				current = children.filter(child -> objectName(child).equals(element) || child.getFileName().toString().equals(element)).findFirst()
						.orElseThrow(() -> new ServiceException("No object " + element + " in " + parent));
			} catch (IOException e) {
				throw new ServiceException("Cannot read " + parent, e);
			}
		}
		return structure(persistenceModelId, current);
	}

	private Path locate(String persistenceModelId, String id) throws ServiceException {
		Path root = persistenceModelRoots.get(persistenceModelId);
		if (root != null && id.equals(persistenceModelId)) {
			return root;
		}
		if (root != null && id.startsWith(persistenceModelId + "/") && Files.exists(root.resolve(id.substring(persistenceModelId.length() + 1)))) {
			return root.resolve(id.substring(persistenceModelId.length() + 1));
		}
		throw new ServiceException("No object " + id + " in persistence model " + persistenceModelId);
	}

	private TransportPersistenceStructure structure(String persistenceModelId, Path file) {
		Path relative = persistenceModelRoots.get(persistenceModelId).relativize(file);
		String id = relative.toString().isEmpty() ? persistenceModelId : persistenceModelId + "/" + relative;
		return Files.isDirectory(file) ? new TransportPersistenceContainer(id) : new TransportPersistenceStructure(id);
	}

	private static String objectName(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0 || Files.isDirectory(file)) ? name : name.substring(0, dot);
	}
}
