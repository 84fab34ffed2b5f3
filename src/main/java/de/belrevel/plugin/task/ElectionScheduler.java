/*
 * Moves elections through their status lifecycle by checking the current time against each
 * election's stored timestamps. It broadcasts an announcement only when the ElectionManager call
 * returns true. The passes run in a fixed order and each gets its status list only after the
 * previous pass has finished. So an election started earlier in the same run can reach the
 * end-time check in step 3. Each run ends by checking expired government terms, and start()
 * schedules the repeating runs.
 */
package de.belrevel.plugin.task;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled task that manages election lifecycle:
 * <ol>
 *   <li>Pending → Campaign (startCampaign) at campaign start time</li>
 *   <li>Campaign → Active (startElection) at election start time</li>
 *   <li>Active → Round/Ended (processRoundEnd) at end time</li>
 * </ol>
 * At the end of a round, handles runoff rounds and announces the election result.
 */
public class ElectionScheduler extends BukkitRunnable {

    private final BelreVelPlugin plugin;
    private final ElectionManager electionManager;
    private final MessageUtil messages;

    public ElectionScheduler(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.electionManager = plugin.getElectionManager();
        this.messages = plugin.getMessageUtil();
    }

    @Override
    public void run() {
        // A single timestamp is taken so every check in one run compares against the same instant.
        long now = System.currentTimeMillis();

        // 1) Start campaigns: PENDING → CAMPAIGN at campaignStartTime
        List<Election> pending = electionManager.getElectionsByStatus(ElectionStatus.PENDING);
        for (Election election : pending) {
            long campaignStart = election.getCampaignStartTime();
            // A campaign start of 0 or less means there is no campaign phase. The upper bound
            // stops a late check from opening a campaign after voting time: with campaign at 10:00
            // and start at 12:00, a run at 12:05 falls through to the next branch.
            if (campaignStart > 0 && now >= campaignStart && now < election.getStartTime()) {
                if (electionManager.startCampaign(election)) {
                    String msg = messages.prefix()
                            + messages.raw("campaign-started").replace("%name%", election.getName());
                    Bukkit.broadcastMessage(msg);
                }
            }
            // If the election start has passed, go directly to ACTIVE
            else if (now >= election.getStartTime()) {
                // An election whose campaign was skipped or missed goes straight to ACTIVE, and
                // its vote counts are synced as in step 2.
                if (electionManager.startElection(election)) {
                    electionManager.syncVoteCounts(election);
                    String msg = messages.prefix()
                            + messages.raw("election-started").replace("%name%", election.getName());
                    Bukkit.broadcastMessage(msg);
                }
            }
        }

        // 2) Start elections: CAMPAIGN → ACTIVE at startTime
        List<Election> campaigning = electionManager.getElectionsByStatus(ElectionStatus.CAMPAIGN);
        for (Election election : campaigning) {
            if (now >= election.getStartTime()) {
                if (electionManager.startElection(election)) {
                    electionManager.syncVoteCounts(election);
                    String msg = messages.prefix()
                            + messages.raw("election-started").replace("%name%", election.getName());
                    Bukkit.broadcastMessage(msg);
                }
            }
        }

        // 3) End rounds / elections: ACTIVE at endTime
        List<Election> active = electionManager.getElectionsByStatus(ElectionStatus.ACTIVE);
        for (Election election : active) {
            if (now >= election.getEndTime()) {
                // Sync vote counts before processing
                electionManager.syncVoteCounts(election);

                // Reload to get latest state after sync
                Election synced = electionManager.getElection(election.getName());
                // The lookup is by name; if it returns null, the object from before the sync is
                // used.
                if (synced == null) synced = election;

                // Get round duration from config
                long roundDuration = plugin.getConfig().getLong("elections-advanced.round-duration-minutes", 60) * 60L * 1000L;
                // true means another round follows; false means the election is over.
                boolean anotherRound = electionManager.processRoundEnd(synced, roundDuration);

                if (anotherRound) {
                    // Fetched again after processRoundEnd so the announcement uses the new round's
                    // runoff flag and round number.
                    Election next = electionManager.getElection(synced.getName());
                    String label = (next != null && next.isRunoff())
                            ? messages.raw("runoff-started")
                            : messages.raw("round-started");
                    String msg = messages.prefix()
                            + label
                            .replace("%name%", synced.getName())
                            .replace("%round%", String.valueOf(next != null ? next.getCurrentRound() : ""));
                    Bukkit.broadcastMessage(msg);
                } else {
                    // Election fully ended
                    Election ended = electionManager.getElection(synced.getName());
                    Election ref = (ended != null) ? ended : synced;
                    Candidate winner = ref.getWinner();
                    String msg;
                    // A winner with zero total votes is still announced with the no-votes message.
                    if (winner != null && ref.getTotalVotes() != 0) {
                        msg = messages.prefix()
                                + messages.raw("election-ended")
                                .replace("%name%", ref.getName())
                                .replace("%winner%", winner.getPlayerName());
                    } else {
                        msg = messages.prefix()
                                + messages.raw("election-ended-no-votes")
                                .replace("%name%", ref.getName());
                    }
                    Bukkit.broadcastMessage(msg);
                }
            }
        }

        // 4) Run government checks (term expiration)
        if (plugin.getConfig().getBoolean("government.enabled", true)) {
            plugin.getGovernmentManager().checkExpiredTerms();
        }
    }

    /**
     * Starts the scheduler with the configured interval.
     */
    public void start() {
        // The default of 10 seconds gives 200 ticks, and the first run is also delayed by one full
        // interval.
        long intervalSeconds = plugin.getConfig().getLong("scheduler-interval-seconds", 10);
        long intervalTicks = intervalSeconds * 20L;
        this.runTaskTimer(plugin, intervalTicks, intervalTicks);
    }
}
