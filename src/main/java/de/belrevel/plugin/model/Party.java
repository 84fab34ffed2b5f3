/*
 * Represents a party with editable profile fields, stats counters and an in-memory member list.
 * Members are added through addMember and looked up by UUID with a linear scan. Leader lookup
 * builds on that scan, so the leader is found only if leaderUuid matches someone in the list.
 * getMembers exposes the live list rather than a copy.
 */
package de.belrevel.plugin.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;

public class Party {

    private final int id;
    private String name;
    private String tag;
    private ChatColor color;
    private String description;
    private String program;
    private Material icon;
    private UUID leaderUuid;
    private final long foundedAt;
    private boolean archived;

    /**
     * Counters are stored as given; nothing here increments them.
     */
    private int wonElections;
    private int candidacies;

    private final List<PartyMember> members = new ArrayList<>();

    public Party(int id, String name, String tag, ChatColor color, String description,
                 String program, Material icon, UUID leaderUuid, long foundedAt,
                 boolean archived, int wonElections, int candidacies) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.color = color;
        this.description = description;
        this.program = program;
        this.icon = icon;
        this.leaderUuid = leaderUuid;
        this.foundedAt = foundedAt;
        this.archived = archived;
        this.wonElections = wonElections;
        this.candidacies = candidacies;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public ChatColor getColor() { return color; }
    public void setColor(ChatColor color) { this.color = color; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProgram() { return program; }
    public void setProgram(String program) { this.program = program; }
    public Material getIcon() { return icon; }
    public void setIcon(Material icon) { this.icon = icon; }
    public UUID getLeaderUuid() { return leaderUuid; }
    public void setLeaderUuid(UUID leaderUuid) { this.leaderUuid = leaderUuid; }
    public long getFoundedAt() { return foundedAt; }
    public boolean isArchived() { return archived; }
    public void setArchived(boolean archived) { this.archived = archived; }
    public int getWonElections() { return wonElections; }
    public void setWonElections(int wonElections) { this.wonElections = wonElections; }
    public int getCandidacies() { return candidacies; }
    public void setCandidacies(int candidacies) { this.candidacies = candidacies; }

    public List<PartyMember> getMembers() { return members; }

    /**
     * No duplicate check, so adding the same player twice leaves two entries and getMember returns
     * the first.
     */
    public void addMember(PartyMember member) { members.add(member); }

    /**
     * Scans in insertion order and returns the first match, or null when no member has that UUID;
     * isMember and getLeader rely on this null.
     */
    public PartyMember getMember(UUID uuid) {
        for (PartyMember m : members) {
            if (m.getPlayerUuid().equals(uuid)) return m;
        }
        return null;
    }

    public boolean isMember(UUID uuid) {
        return getMember(uuid) != null;
    }

    public PartyMember getLeader() {
        return getMember(leaderUuid);
    }

    /**
     * Builds a new list on each call, in member order, from the members whose role is DEPUTY;
     * changing it does not touch the party.
     */
    public List<PartyMember> getDeputies() {
        List<PartyMember> deputies = new ArrayList<>();
        for (PartyMember m : members) {
            if (m.getRole() == PartyRole.DEPUTY) deputies.add(m);
        }
        return deputies;
    }

    public int getMemberCount() { return members.size(); }

    /**
     * Puts the color code before the name and RESET after it, so the color does not run into text
     * that follows.
     */
    public String getColoredName() {
        return color + name + ChatColor.RESET;
    }
}
