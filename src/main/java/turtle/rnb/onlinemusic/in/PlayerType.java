package turtle.rnb.onlinemusic.in;

/** How podcast tracks are played: streamed. */
enum PlayerType {
    STREAM
}
