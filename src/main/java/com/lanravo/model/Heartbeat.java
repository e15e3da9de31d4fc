/*
 * A record of one score heartbeat: its id, the score and when it was reported.
 */
package com.lanravo.model;

import java.math.BigDecimal;

/**
 * A heartbeat the server recorded for a player's in-match score.
 */
public class Heartbeat {

    private String id;
    private BigDecimal score;
    private String reportedAt;
}
