package com.adventnet.passtrix;

public class AgentPasswordResetHandler {
}
