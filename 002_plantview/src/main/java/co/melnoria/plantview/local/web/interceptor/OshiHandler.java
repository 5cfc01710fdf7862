/*
 * Gives views live system information from OSHI, obtained through SystemInfoService, both as
 * objects and as JSON. Each getter asks the service anew. Each *Json method serializes that object
 * with a private mapper that is configured once in the constructor, so nothing is cached between
 * calls.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.components.system.service.SystemInfoService;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;
import oshi.hardware.Sensors;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OperatingSystem;

public class OshiHandler {
    private ObjectMapper mapper;
    private SystemInfoService systemInfoService;

    public OperatingSystem getOs() {
        return systemInfoService.getOs();
    }

    public NetworkParams getNetwork() {
        return systemInfoService.getNetworkParams();
    }

    public HardwareAbstractionLayer getHardware() {
        return systemInfoService.getHardware();
    }

    public CentralProcessor getProcessor() {
        return systemInfoService.getProcessor();
    }

    public FileSystem getFileSystem() {
        return systemInfoService.getFileSystem();
    }

    public GlobalMemory getMemory() {
        return systemInfoService.getMemory();
    }

    public Sensors getSensors() {
        return systemInfoService.getSensors();
    }

    public OshiHandler(SystemInfoService systemInfoService) {
        this.systemInfoService = systemInfoService;
        this.mapper = new ObjectMapper();
        // Registers the modules found on the classpath and then JavaTimeModule explicitly, so
        // java.time values have a serializer.
        this.mapper.findAndRegisterModules();
        this.mapper.registerModule(new JavaTimeModule());
        // Null properties are left out of the JSON instead of being written as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Hides getPhysicalMemory wherever a GlobalMemory is serialized, including inside
        // hardwareJson output.
        this.mapper.addMixIn(GlobalMemory.class, GlobalMemoryMixInForIgnoreType.class);
    }

    public String osJson() throws JsonProcessingException {
        return toJson(getOs());
    }

    public String networkJson() throws JsonProcessingException {
        return toJson(getNetwork());
    }

    public String hardwareJson() throws JsonProcessingException {
        return toJson(getHardware());
    }

    public String processorJson() throws JsonProcessingException {
        return toJson(getProcessor());
    }

    public String fileSystemJson() throws JsonProcessingException {
        return toJson(getFileSystem());
    }

    public String memoryJson() throws JsonProcessingException {
        return toJson(getMemory());
    }

    public String sensorsJson() throws JsonProcessingException {
        return toJson(getSensors());
    }

    /**
     * A value that Jackson cannot serialize surfaces here as JsonProcessingException to the
     * caller.
     */
    private String toJson(Object value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }

    /**
     * Jackson mix-in: its annotations apply to GlobalMemory as if declared there, matched by
     * getter signature.
     */
    interface GlobalMemoryMixInForIgnoreType {
        @JsonIgnore
        List<PhysicalMemory> getPhysicalMemory();
    }
}
