// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.lorlato.api.protocol.ProtocolJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A rule package: a folder holding {@code manifest.json} (and {@code fixtures/}), or for the built-in package
 * a class-path resource in the same format:
 * <pre>{"packageId", "packageVersion", "description"?, "rules": [Rule...]}</pre>
 * where each rule is a {@link Rule}. Trust is not part of the manifest: it is what the engine decided when it
 * took the package in.
 */
public final class RulePackage {
    public static final String MANIFEST = "manifest.json";
    public static final String BUILTIN = "BUILTIN";
    public static final String LOCAL_DRAFT = "LOCAL_DRAFT";

    /** Reads leniently like the protocol, and writes without nulls and indented, since people read manifests. */
    static final ObjectMapper MAPPER = ProtocolJson.mapper().copy()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT);

    public String description;
    public String packageId;
    public String packageVersion;
    public List<Rule> rules = new ArrayList<>();
    @JsonIgnore
    public String trust;
    /** The package folder; null for a class-path resource. */
    @JsonIgnore
    public Path dir;

    public RulePackage() {
    }

    /** Reads {@code <dir>/manifest.json}; check {@link #validate()} before running its rules. */
    public static RulePackage read(Path dir, String trust) throws IOException {
        Path manifest = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(manifest)) {
            throw new IOException("no " + MANIFEST + " in " + dir);
        }
        RulePackage p = MAPPER.readValue(manifest.toFile(), RulePackage.class);
        p.trust = trust;
        p.dir = dir;
        return p;
    }

    public static RulePackage readResource(String resource, String trust) throws IOException {
        try (InputStream in = RulePackage.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("missing resource " + resource);
            }
            RulePackage p = MAPPER.readValue(in, RulePackage.class);
            p.trust = trust;
            return p;
        }
    }

    /** Writes {@code <dir>/manifest.json}, e.g. for a Bug2Rule draft. */
    public void write(Path dir) throws IOException {
        Files.createDirectories(dir);
        MAPPER.writeValue(dir.resolve(MANIFEST).toFile(), this);
    }

    public Rule rule(String id) {
        return rules.stream().filter(r -> r.id != null && r.id.equals(id)).findFirst().orElse(null);
    }

    /** What is wrong with the manifest; empty when every rule can run. */
    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        if (packageId == null || packageId.isBlank()) {
            problems.add("packageId missing");
        }
        if (packageVersion == null || packageVersion.isBlank()) {
            problems.add("packageVersion missing");
        }
        if (rules.isEmpty()) {
            problems.add("the package has no rules");
        }
        Set<String> ids = new HashSet<>();
        for (Rule r : rules) {
            problems.addAll(r.validate());
            if (r.id != null && !ids.add(r.id)) {
                problems.add(r.id + ": declared twice");
            }
        }
        return problems;
    }
}
