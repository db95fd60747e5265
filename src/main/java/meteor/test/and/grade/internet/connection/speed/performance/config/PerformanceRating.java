/*
 * Four ratings from best to worst, scored from 0 for AWESOME to 3 for POOR, so a lower score means
 * better.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

public enum PerformanceRating {
    AWESOME(0),
    VERY_GOOD(1),
    OK(2),
    POOR(3);

    private int score;
    private PerformanceRating(int score) {
        this.score = score;
    }

    public int getScore() {
        return this.score;
    }
}
